/*
 * Builds allChars when an instance is created: one string of the lowercase vowels with Vietnamese
 * diacritics, plus đ and a space. The arrays serve only as sources for that string.
 */
package util;

public final class VietnameseChars {

    public String allChars;

    private char[] aVowels = {
            'à', 'á', 'ạ', 'ả', 'ã',
            'â', 'ầ', 'ấ', 'ậ', 'ẩ', 'ẫ',
            'ă', 'ằ', 'ắ', 'ặ', 'ẳ', 'ẵ'
    };

    private char[] eVowels = {
            'ê', 'ề', 'ế', 'ệ', 'ể', 'ễ',
            'è', 'é', 'ẹ', 'ẻ', 'ẽ'
    };

    private char[] iVowels = {
            'ì', 'í', 'ị', 'ỉ', 'ĩ'
    };

    private char[] oVowels = {
            'ò', 'ó', 'ọ', 'ỏ', 'õ',
            'ô', 'ồ', 'ố', 'ộ', 'ổ', 'ỗ',
            'ơ', 'ờ', 'ớ', 'ợ', 'ở', 'ỡ'
    };

    private char[] uVowels = {
            'ù', 'ú', 'ụ', 'ủ', 'ũ',
            'ư', 'ừ', 'ứ', 'ự', 'ử', 'ữ'
    };

    private char[] yVowels = {
            'ỳ', 'ý', 'ỵ', 'ỷ', 'ỹ'
    };


    private char[] dStrokeAndSpace = {
            'đ',
            ' '
    };


    public VietnameseChars() {

    }

    {
        // Field initialisers and this block run in source order before the constructor body, so
        // the arrays must stay declared above it; the result is 68 characters.
        allChars = String.valueOf(aVowels, 0, aVowels.length) +
                String.valueOf(eVowels, 0, eVowels.length) +
                String.valueOf(iVowels, 0, iVowels.length) +
                String.valueOf(oVowels, 0, oVowels.length) +
                String.valueOf(uVowels, 0, uVowels.length) +
                String.valueOf(yVowels, 0, yVowels.length) +
                String.valueOf(dStrokeAndSpace, 0, dStrokeAndSpace.length);
    }

}
