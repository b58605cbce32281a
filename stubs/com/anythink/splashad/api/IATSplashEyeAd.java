// Stand-in for the TopOn ad SDK: the splash "eye" ad; the stand-in never makes one.
package com.anythink.splashad.api;

public interface IATSplashEyeAd {
}
