/* Stand-in for the Facebook SDK 3 (a closed service, not reachable from tests): a Facebook user as
 * the Graph API describes it. Tests implement it themselves and sign it in with Session.signIn. */
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();

    /** The named Graph API field (e.g. "email"), or null when the user has none. */
    Object getProperty(String propertyName);
}
