package ua.dp.altermann.abcdo.alt;

import android.content.Context;

import ua.dp.altermann.abcdo.R;

public class AltRes {

    public static int getIdId(String fieldName) throws ReflectiveOperationException {
        // getInt(null) works because R fields are static. An unknown name throws
        // NoSuchFieldException.
        return R.id.class.getField(fieldName).getInt(null);
    }

    /**
     * Get string id
     *
     * @param fieldName field name in R.string
     * @return string resource id
     * @throws ReflectiveOperationException
     */
    public static int getStringId(String fieldName) throws ReflectiveOperationException {
        return R.string.class.getField(fieldName).getInt(null);
    }

    /**
     * Get string value
     *
     * @param fieldName field name
     * @return string value
     */
    public static String getStringVal(Context cnx, String fieldName) {
        String fieldValue;
        try {
            fieldValue = cnx.getResources().getString(AltRes.getStringId(fieldName));
        } catch (Exception e) {
            // Fall back to the field name
            fieldValue = fieldName;
        }
        // On any failure the field name itself is returned, so "no_such_key" yields "no_such_key".
        return fieldValue;
    }

}
