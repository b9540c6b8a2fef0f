/*
 * Contract for classes that set all their images in one call and clear them in another.
 */
package com.zalritra.play.global;

public interface ISetImage {

    public void setAllImage();

    public void clearAllImage();

}
