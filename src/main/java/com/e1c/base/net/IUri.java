/*
 * A parsed URI; toString gives the whole URI.
 */
package com.e1c.base.net;

import com.e1c.base.collection.IReadList;

public interface IUri {

    IReadList<String> getPathItems();
}
