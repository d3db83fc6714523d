package ch.ralleren.ibus.util;

public class DataFormatHelper {

    /**
     * Two lowercase hex digits per byte, high half first, so the result is twice data.length long.
     * Example: {0x0f, (byte) 0xa0} gives 0fa0.
     */
    public static String byte2hex (byte[] data) {

        StringBuffer result = new StringBuffer ();

        for (int i = 0; i < data.length; i++) {
            char c;

            // The mask drops the sign bits that >> copies in for negative bytes.
            c = (char) ((data[i] >> 4) & 0x000F);
            if (c > 9)
                c = (char) (c - 10 + 'a');
            else
                c = (char) (c + '0');
            result.append (c);

            c = (char) (data [i] & 0x0000000F);
            if (c > 9)
                c = (char) (c - 10 + 'a');
            else
                c = (char) (c + '0');
            result.append (c);
        }
        return result.toString();
    }
    
    
    public static byte[] hex2byte (String hex) {
        byte[] result;
        // An odd trailing character is ignored, and characters are not checked to be hex digits.
        result = new byte [hex.length ()/2];
        char[] hexValue;
        hexValue = new char[2];
        // digits above 9 are read in lower case, so "AB" and "ab" decode alike
        hex = hex.toLowerCase ();

        for (int i = 0; i < result.length; i++) {

            hex.getChars (i*2, i*2+2, hexValue, 0);
            
            if (hexValue[0] >= 'a') 
                result [i] = (byte) ((hexValue[0] -'a' + 10));
            else
                result [i] = (byte) ((hexValue[0] - '0'));
            
            // The byte cast wraps but keeps the right bits: a gives 10 * 16 = 160, stored as -96,
            // which is 0xa0.
            result [i] = (byte) (result [i] * 16);
            
            if (hexValue[1] >= 'a')
                result [i] = (byte) (result[i] + (hexValue[1] - 'a' + 10));
            else
                result [i] = (byte) (result[i] + (hexValue[1] - '0'));
        }
        
        return result;

    }


    /**
     * Replaces a substring with another one. 
     *
     * @param original String The string to perform a replacing on.
     * @param oldStr String The string to replace.
     * @param newStr String The new string.
     * @return String The string with all substrings replaced by the new one.
     */
    
    public static String stringReplace (String original, String oldStr, String newStr) {

        // Replaces non-overlapping matches from left to right. Replacing aa with b in aaa gives
        // ba.
        int oldIx = 0;
        int ix = 0;
        String ret = "";

        if ((ix = original.indexOf (oldStr)) == -1)
            return original;
        
        do {
            ret = ret+original.substring (oldIx, ix)+newStr;
            oldIx = ix + oldStr.length();
            ix = original.indexOf (oldStr, oldIx);
        } while (ix != -1); 
        
        ret = ret + original.substring (oldIx);
        
        return ret;
    }
}
