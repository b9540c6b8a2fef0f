/*
 * Contract for classes that add all their observers in one call and remove them all in another.
 */
package com.zalritra.play.global;

public interface IObserver {

    public void addAllObserver();

    public void removeAllObserver();
}
