package com.melvovio.app.modules.networking.helper;

/**
 * A receiver of ContactManager results. The screens and view models that start a contact call
 * hand themselves in; the kind of source decides where the result goes (events, result stream or
 * error callback). A plain source gets no result.
 */
public interface DataSource {
}
