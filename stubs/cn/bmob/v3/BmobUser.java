// Stand-in for the Bmob SDK and cloud (no Bmob here).
package cn.bmob.v3;

public class BmobUser extends BmobObject {
    static BmobUser current; // the signed-in user; null when none

    @SuppressWarnings("unchecked")
    public static <T> T getCurrentUser(Class<T> clazz) {
        return clazz.isInstance(current) ? (T) current : null;
    }

    public static class BmobThirdUserAuth {
        public BmobThirdUserAuth(String snsType, String accessToken, String expiresIn, String userId) {
        }
    }
}
