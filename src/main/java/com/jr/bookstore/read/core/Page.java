/*
 * One page of laid-out elements, along with the distinct anchor ids found among them, so a link
 * target can be matched to the page holding it.
 */
package com.jr.bookstore.read.core;

import android.text.TextUtils;

import java.util.ArrayList;

//页
class Page {
    private Element[] elements;
    private String[] anchorIds;

    Page(Element[] elements) {
        this.elements = elements;
        ArrayList<String> anchorIdList = new ArrayList<>();
        String anchorId;
        // Collects each non-empty "id" attribute once, in element order; every element needs a
        // non-null attribute map here.
        for (Element e : elements) {
            anchorId = (String) e.getAttrMap().get("id");
            if (!TextUtils.isEmpty(anchorId) && !anchorIdList.contains(anchorId)) {
                anchorIdList.add(anchorId);
            }
        }
        anchorIds = new String[anchorIdList.size()];
        anchorIdList.toArray(anchorIds);
    }


    public Element[] getElements() {
        return elements;
    }

    /**
     * Matching uses TextUtils.equals and only non-empty ids are stored, so a null or empty
     * anchorId never matches.
     */
    boolean containsAnchorId(String anchorId) {
        if (anchorIds != null) {
            for (String id : anchorIds) {
                if (TextUtils.equals(anchorId, id)) {
                    return true;
                }
            }
        }
        return false;
    }
}
