package com.melvonex.a15minuterecipes;

/**
 * Turns HTML entities, numeric character references and bare unicode escape text into plain
 * characters. It applies one fixed literal replacement at a time.
 */
public final class HtmlContentCleaner {

    /**
     * Throws NullPointerException on null input, and empty input comes back empty. Matching is
     * case-sensitive, which is why upper and lower case spellings are listed separately.
     */
    public final String htmlcontentclearer(String htmlcontent) {
        // Each entry is replaced by the entry at the same index in newunicode. Both arrays must
        // keep the same length and order, because the loop is driven by newunicode's length.
        String[] oldunicode = {"&quot;", "& quot;", "&QUOT;", "& QUOT;", "&amp;", "&AMP;", "&lt;", "&LT;", "&gt;", "&GT;",
                "&reg;", "&REG;", "&deg;", "&DEG;", "&ordm;", "&ORDM;", "&eacute;", "&Eacute;",
                "&acirc;", "&Acirc;", "&ACIRC;", "&frac12;", "&FRAC12;", "&frac13;", "&FRAC13;", "&frac14;", "&FRAC14;",
                "&frac23;", "&FRAC23;", "&frac34;", "&FRAC34;",
                //ASCII
                "&#32;", "&#33;", "&#34;", "&#35;", "&#36;", "&#37;", "&#38;", "&#39;", "&#40;", "&#41;",
                "&#42;", "&#43;", "&#44;", "&#45;", "&#46;", "&#47;", "&#48;", "&#49;", "&#50;", "&#51;",
                "&#52;", "&#53;", "&#54;", "&#55;", "&#56;", "&#57;", "&#58;", "&#59;", "&#60;", "&#61;",
                "&#62;", "&#63;", "&#64;",
                //ASCII ends here
                "&#174;", "&#176;", "&#188;", "&#189;", "&#190;", "&#xbc;", "&#XBC;", "&#xbd;", "&#XBD;", "&#xbe;",
                "&#XBE;", "&#8531;", "&#8532;", "&#xBA;", "&#xb0;", "&#xB0;",
                //Unicodes

                "u0026","u0027","u00bc","u00be","u00bd","u2154","u2153","u2022","u00ae","u2013","u00e9","u00e8",
                "u2013", "u2013",
                //Unicodes ends here

                //Alternative line broken
                "<br >", "< br>", "<BR>", "<BR >", "< BR>"
        };

        String[] newunicode = {"\"", "\"", "\"", "\"", "&", "&", "<", "<", ">", ">",
                "®", "®", "°", "°","°","°","é","É", "â", "Â", "Â", "½", "½", "⅓", "⅓", "¼", "¼",
                "⅔", "⅔", "¾", "¾",
                //ASCII
                " ","!", "\"", "#", "$", "%", "&", "'", "(", ")",
                "*", "+", ",","-", ".", "/", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                ":", ";", "<", "=", ">", "?", "@",
                //ASCII ends here
                "®", "°", "¼", "½", "¾", "¼", "¼", "½", "½", "¾", "¾",
                "⅓", "⅔", "°", "°", "°",
                //Unicode

                "&", "'", "1/4","3/4", "1/2", "2/3", "1/3", "•", "®", "-", "é", "è", "-", "-",
                //Unicode ends here

                //Alternative line broken
                "<br>", "<br>", "<br>", "<br>", "<br>"
        };

        // Replacements are applied in order, each on the result of the previous one
        for (int i = 0; i < newunicode.length; i++) {
            // "&amp;" is decoded before "&lt;", so "&amp;lt;" ends up as "<". "&#38;" comes later,
            // so "&#38;lt;" stays "&lt;".
            htmlcontent = htmlcontent.replace(oldunicode[i], newunicode[i]);
        }

        return htmlcontent;
    }

}
