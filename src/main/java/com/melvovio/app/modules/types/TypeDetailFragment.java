package com.melvovio.app.modules.types;

import com.melvovio.app.modules.catalog.CatalogFragment;

import java.util.List;

/**
 * The catalog items of one type (the "type" argument, a value of the catalog's type column), as
 * the type list opens them. Listed, narrowed and opened like the catalog.
 */
public class TypeDetailFragment extends CatalogFragment {

	@Override
	protected String getExtraWhere(List<String> args) {
		args.add(getArguments() == null ? "" : getArguments().getString("type", ""));
		return "AND IFNULL(t.type, '') = ? ";
	}
}
