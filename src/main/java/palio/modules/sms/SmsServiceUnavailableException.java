/*
 * Thrown by send when the gateway request fails; its error code is always SERVICE_UNAVAILABLE.
 */
package palio.modules.sms;

public class SmsServiceUnavailableException extends SmsException {
    
    private static final long serialVersionUID = 1619848340530982078L;

    @Override
    public ErrorCode getErrorCode() {
        return ErrorCode.SERVICE_UNAVAILABLE;
    }

}
