package jp.pelleria.billingrepo;

/**
 * JSON answer of submit/google-payment, such as {"success": true}.
 */
public class PostPaymentApiResponse {
    /**
     * False unless the answer sets it, which is a boolean field's default.
     */
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
