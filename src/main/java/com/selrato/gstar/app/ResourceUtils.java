/*
 * Converts lists of Android string resource ids or plain strings into CharSequence arrays, keeping
 * list order.
 */
package com.selrato.gstar.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ResourceUtils {
    /**
     * Each id is looked up through the context's resources; an unknown id makes getString throw.
     */
    public static CharSequence[] getCharSequenceArrayFromIdList(Context c, List<Integer> ids) {
        List<String> list = new ArrayList<>();
        for(int id: ids) {
            list.add(c.getResources().getString(id));
        }
        return list.toArray(new CharSequence[list.size()]);
    }

    public static CharSequence[] getCharSequenceArrayFromStrList(List<String> list) {
        return list.toArray(new CharSequence[list.size()]);
    }
}
