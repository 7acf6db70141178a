package auth;

import org.apache.http.cookie.Cookie;

import java.util.Date;
import java.util.List;

/**
 * Holds cookies; clearExpired reports whether any were removed.
 */
public interface CookieStore {
	void addCookie(Cookie cookie);
	List<Cookie> getCookies();
	boolean clearExpired(Date date);
}
