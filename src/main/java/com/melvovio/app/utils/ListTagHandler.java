/*
 * Html.TagHandler that writes text markers for ul, ol and li tags. handleTag ignores its opening
 * flag. Instead, itemToggle flips on each li call, so the first call appends a tab-indented bullet
 * or number and the second only resets the flag.
 */
package com.melvovio.app.utils;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler {

    boolean itemToggle = true;
    String listType = null;
    int itemNumber = 1;

    @Override
    public void handleTag(boolean opening, String tag,
                          Editable output, XMLReader xmlReader) {

        if (tag.equals("ul")) {
            listType = "ul";
        } else if (tag.equals("ol")) {
            listType = "ol";
        }

        if (tag.equals("li")) {
            if (listType.equals("ul")) {
                if (itemToggle) {
                    output.append("\n\t" + Html.fromHtml("&bull;"));
                    itemToggle = false;
                } else {
                    itemToggle = true;
                }
            } else {
                if (itemToggle) {
                    output.append("\n\t" + itemNumber + ". ");
                    itemToggle = false;
                    // This counter is never reset, so numbering carries over into a later ol
                    // parsed by the same handler.
                    itemNumber++;
                } else {
                    itemToggle = true;
                }
            }
        }
    }
}
