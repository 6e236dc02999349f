package com.tellanor.droid.utils.helper;

import android.util.Log;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This utility class is used to handle UTF characters in text data
 */
public class UTFHandler {

    /**
     * This method escapes specified string using Java string rules, so that it must be decoded for correct display.
     * Characters that are greater than 127 on ASCII table are escaped
     * @param textData data to be escaped
     * @return data that contains escaped UTF characters
     */
    public static String encodeData(String textData) {
        // Falls back to the raw input if escaping throws; a null input yields null.
        String encodedMsg = textData;
        try{
            //escape greater than ascii values
            encodedMsg =  StringEscapeUtils.escapeJava(textData);
        }catch (Exception e){
            e.printStackTrace();
        }

        Log.e("UTFHandler", "Encoded message => "+encodedMsg);

        return encodedMsg;
    }

    /**
     * This method decodes specified string that was escaped in order to display UTF characters correctly
     * @param encodedTextData data containing UTF characters that are not in human readable form
     * @return data that contains UTF characters in human redable form (correctly displaying UTF characters)
     */
    public static String decodeData(String encodedTextData) {
        String decodedMsg = encodedTextData;
        try{
            //unescape escaped values
            decodedMsg =  StringEscapeUtils.unescapeJava(encodedTextData);
        }catch (Exception e){
            e.printStackTrace();
        }

        Log.e("UTFHandler", "Decoded message => "+decodedMsg);

        return decodedMsg;
    }
}
