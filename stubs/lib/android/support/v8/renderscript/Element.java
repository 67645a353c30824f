// Replacement for the support library's RenderScript Element (see RenderScript): only RGBA bytes.
package android.support.v8.renderscript;

public class Element {

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
