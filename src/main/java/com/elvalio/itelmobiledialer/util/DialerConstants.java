/*
 * Exposes DialerService's service name as a shared dialer constant.
 */
package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.service.DialerService;

public interface DialerConstants {
	String serviceName = DialerService.SERVICE_NAME;
}
