// Stand-in for the wiki server's content ids of inline mail images.
package com.atlassian.confluence.notifications;

import com.atlassian.confluence.it.User;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class AttachmentCidHasher {
    /** The cid of a user's default avatar: a hash of the user name. */
    public static String calculateAvatarCidForDefaultAvatar(User user) {
        return avatarCid(user.getName());
    }

    public static String avatarCid(String userName) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(userName.getBytes(StandardCharsets.UTF_8));
            return "cid:avatar_" + HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
