package ZenlaRo;

class BearerAuthBuilder extends AuthBase {

    public String buildAuthPayload(String userName, String realm, String credential) {
        String authToken, str;
        byte[] strBytes;

        authToken = credential;
        if (!authToken.startsWith("Bearer ")) {
            authToken = "Bearer " + authToken;
        }

        str = "user=" + userName + '\u0001'
                + "auth=" + authToken + '\u0001' + '\u0001';

        if (encodeMode != -1) {
            strBytes = CodecUtil.getBytes(str);
            strBytes = CodecUtil.encodeBytes(strBytes, false);
            str = CodecUtil.bytesToString(strBytes);
        }

        return str;
    }
}
