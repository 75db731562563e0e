// Stand-in for the Bmob SDK's BmobUser: rows of the in-memory "_User" table; sign-in is a plain stand-in.
package cn.bmob.v3;

import java.util.Map;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

public class BmobUser extends BmobObject {
    private String username;
    private String password;
    private String email;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public <T> void signUp(final SaveListener<T> listener) {
        BmobException e = null;
        T user = null;
        synchronized (BmobStore.class) {
            if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
                e = new BmobException(304, "username or password is null.");
            } else if (BmobStore.userRow("username", username) != null) {
                e = new BmobException(202, "username '" + username + "' already taken.");
            } else if (email != null && !email.isEmpty() && BmobStore.userRow("email", email) != null) {
                e = new BmobException(203, "email '" + email + "' already taken.");
            } else {
                // The row goes into the in-process store and becomes the current user, unlike the
                // Bmob SDK, which signs up through its cloud service.
                e = BmobStore.write(this, null);
                if (e == null) {
                    BmobStore.currentUserId = objectId;
                    user = BmobStore.user(listener, getClass());
                }
            }
        }
        answer(listener, user, e);
    }

    public <T> void login(final SaveListener<T> listener) {
        BmobException e = null;
        T user = null;
        synchronized (BmobStore.class) {
            Map<String, Object> row = username == null ? null : BmobStore.userRow("username", username);
            if (row == null || password == null || !password.equals(row.get("password"))) {
                e = new BmobException(101, "username or password incorrect.");
            } else {
                objectId = (String) row.get("objectId");
                BmobStore.currentUserId = objectId;
                user = BmobStore.user(listener, getClass());
            }
        }
        answer(listener, user, e);
    }

    private static <T> void answer(final SaveListener<T> listener, final T user, final BmobException e) {
        BmobStore.post(() -> listener.done(user, e));
    }

    public static <T> T getCurrentUser(Class<T> userClass) {
        synchronized (BmobStore.class) {
            Map<String, Object> row = BmobStore.currentUserId == null ? null
                    : BmobStore.table("_User").get(BmobStore.currentUserId);
            return row == null ? null : BmobStore.fill(userClass, row, "");
        }
    }

    public static void logOut() {
        BmobStore.currentUserId = null;
    }

    public static void resetPasswordByEmail(final String email, final UpdateListener listener) {
        final BmobException e = email == null || BmobStore.userRow("email", email) == null
                ? new BmobException(205, "no user found with email '" + email + "'.") : null;
        // No mail is sent here; it only reports whether some user has this email, unlike the Bmob
        // SDK, which asks its service to mail a reset link.
        BmobStore.post(() -> listener.done(e));
    }
}
