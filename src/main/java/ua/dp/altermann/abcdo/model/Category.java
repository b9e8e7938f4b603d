/*
 * Categories are read once into a static cache keyed by id, and find and findAll both serve from
 * it. The table is queried only while the cache is empty, so rows added or changed later are not
 * seen by these methods. The stored name is passed through AltRes when read.
 */
package ua.dp.altermann.abcdo.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import ua.dp.altermann.abcdo.alt.AltRes;
import ua.dp.altermann.abcdo.provider.MainUriEnum;

public class Category extends BaseModel {

    public static final String
            KEY = "cat_id",
            DB_TABLE = "categories",
            DB_COL_ID = "_id",
            DB_COL_NAME = "name",
            DB_COL_LETTER = "letter"
            ;
    protected String letter;

    protected String name;
    public Category(Context cntx) {
        super(cntx);
    }
    /**
     * Shared by all callers; the cached objects keep the context of the first findAll call.
     */
    protected static SparseArray<Category> list = new SparseArray<Category>();

    public static Category find(Context cntx, int id) {
        // Returns null for an id not in the cache.
        return findAll(cntx).get(id, null);
    }

    public static SparseArray<Category> findAll(Context cntx) {
        // An empty table leaves the cache empty, so every call then queries again.
        if(list.size() == 0) {
            Cursor cursor = cntx.getContentResolver().query(
                    (new Category(cntx)).getUri(),
                    null, null, null, null);
            int ciId = cursor.getColumnIndex(DB_COL_ID);
            int ciName = cursor.getColumnIndex(DB_COL_NAME);
            int ciLetter = cursor.getColumnIndex(DB_COL_LETTER);
            while (cursor.moveToNext()) {
                Category category = new Category(cntx);
                category.setId(cursor.getInt(ciId));
                category.setName(cursor.getString(ciName));
                category.setLetter(cursor.getString(ciLetter));
                list.put(category.getId(), category);
            }
            cursor.close();
        }
        return list;

    }

    @Override
    public String getPrimaryKey() {
        return DB_COL_ID;
    }

    @Override
    public Uri getUri() {
        return MainUriEnum.CATEGORIES.uri;
    }

    @Override
    public ContentValues fillContentValues() {
        ContentValues cv = new ContentValues();
        // The id is left out because the provider assigns it; the name written is the value
        // getName returns, not the raw field.
        cv.put(DB_COL_LETTER, getLetter());
        cv.put(DB_COL_NAME, getName());

        return cv;
    }

    public String getLetter() {
        return letter;
    }

    public Category setLetter(String letter) {
        this.letter = letter;
        return this;
    }

    public String getName() {
        // Returns AltRes.getStringVal applied to the raw stored name.
        return AltRes.getStringVal(cntx, name);
    }

    public Category setName(String name) {
        this.name = name;
        return this;
    }
}
