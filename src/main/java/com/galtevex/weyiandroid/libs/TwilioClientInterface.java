/*
 * Callbacks through which TwilioClient reports voice setup and registration outcomes.
 */
package com.galtevex.weyiandroid.libs;

public interface TwilioClientInterface
{
    void TwilioDevice_setup_failed();
    void TwilioDevice_setup_successful();

    void listenSuccess();
}
