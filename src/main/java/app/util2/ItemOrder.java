/*
 * Maps list positions to item indices. With no order set, each position maps to itself and the
 * size is the source's height value; setOrder overrides both, and setSource drops the order.
 */
package app.util2;

import app.model2.MediaObject;

public class ItemOrder {
    private MediaObject source;
    private int[] order;

    public ItemOrder(MediaObject source) {
        setSource(source);
    }

    public int getSize()
    {
        return order!=null ? order.length : source.getHeightValue();
    }

    public int getIndex(int pos)
    {
        return order!=null ? order[pos] : pos;
    }

    public void setOrder(int[] order)
    {
        this.order = order;
    }

    public void setSource(MediaObject source)
    {
        this.source = source;
        order = null;
    }
}
