/*
 * Base for rows reached through the ContentResolver, with subclasses supplying the table URI, key
 * column and column values. save picks insert when the id is 0 or below and update otherwise.
 * insert takes the new id from the last path segment of the URI the provider returns.
 */
package ua.dp.altermann.abcdo.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

abstract public class BaseModel {

    protected Context cntx;
    /**
     * 0 until the row is inserted or the id is set from a query.
     */
    protected int id;
    protected ContentResolver cr;

    public BaseModel(Context cntx) {
        this.cntx = cntx;
        cr = cntx.getContentResolver();
    }
    public int insert() {
        Uri uri = cr.insert(getUri(), fillContentValues());
        id = Integer.valueOf(uri.getLastPathSegment());
        return id;
    }
    public int update() {
        // Matches the single row whose key equals this id and returns the number of rows changed.
        return cr.update(getUri(), fillContentValues(),
                getPrimaryKey()+"=?", new String[] { String.valueOf(getId()) });
    }

    public int delete() {
        return cr.delete(getUri(), getPrimaryKey()+"=?", new String[] { String.valueOf(getId()) });
    }
    public boolean save() {
        // True when the insert yields an id above 0 or the update changes at least one row.
        return (getId() > 0 ? update() : insert()) > 0;
    }
    public Uri getUriItem() {
        return getUriItem(getId());
    }

    public Uri getUriItem(int id) {
        return ContentUris.withAppendedId(getUri(), id);
    }

    public int getId() {
        return id;
    }

    public BaseModel setId(int id) {
        this.id = id;
        return this;
    }
    abstract public Uri getUri();
    abstract public String getPrimaryKey();
    abstract public ContentValues fillContentValues();

}
