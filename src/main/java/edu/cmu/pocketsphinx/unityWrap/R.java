package edu.cmu.pocketsphinx.unityWrap;

public final class R {
    public static final class string {
        public static final int app_name=0x7f030012;
    }
    public static final class id{
    	public static final int none=0x7f070002;
    }
}
