/*
 * Extends the parent bundle's key-to-label table with seven camera property names mapped to
 * translated labels. The merged table is built on the first getContents call and kept in a static
 * field, so every later call, from any instance, returns the same array.
 */
package com.belteza.fov;

import com.belteza.api.Language;
import com.belteza.api.data.DataObjectRB;

public class FOVObjectRB extends DataObjectRB {
    /**
     * Shared by all instances; stays null until the first getContents call builds it.
     */
    private static Object[][] results = null;

    @Override
    protected Object[][] getContents() {
        if(results==null){
            Object[][] dataArray = super.getContents();
            // Must equal the number of rows appended below, or the table gets empty rows or
            // overflows.
            int len = 7;
            results = new Object[dataArray.length + len][2];
            // Parent rows are copied first, so the camera keys follow them at indexes
            // dataArray.length and up.
            for (int i = 0; i < dataArray.length; i++) {
                for (int t = 0; t < dataArray[i].length; t++) {
                    results[i][t] = dataArray[i][t];
                }
            }

            results[dataArray.length][0] = "cameraURI";
            results[dataArray.length][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "uri");

            results[dataArray.length + 1][0] = "heading";
            results[dataArray.length + 1][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "heading");

            results[dataArray.length + 2][0] = "pitch";
            results[dataArray.length + 2][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "pitch");

            results[dataArray.length + 3][0] = "fov";
            results[dataArray.length + 3][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "fov");

            results[dataArray.length + 4][0] = "range";
            results[dataArray.length + 4][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "range");

            results[dataArray.length + 5][0] = "colour";
            results[dataArray.length + 5][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "colour");

            results[dataArray.length + 6][0] = "changeView";
            results[dataArray.length + 6][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "change");
        }

        return results;
    }

}
