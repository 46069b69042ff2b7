package be.fenralin.requestpermission;

public final class R {
    public static final class id {
        public static final int none = 0x7f070002;
    }
}
