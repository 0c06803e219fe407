package com.pedro.library;

public final class R {
private R() {}
public static final class attr {
private attr() {}
public static int aspectRatioMode=0x7f010000;
public static int isFlipHorizontal=0x7f010001;
public static int isFlipVertical=0x7f010002;

}
public static final class id {
private id() {}
public static int adjust=0x7f030000;
public static int fill=0x7f030001;
public static int none=0x7f030002;

}
public static final class styleable {
private styleable() {}
public static int OpenGlView_aspectRatioMode=0;
public static int OpenGlView_isFlipHorizontal=1;
public static int OpenGlView_isFlipVertical=2;
public static int[] OpenGlView={0x7f010000,0x7f010001,0x7f010002};

}
}
