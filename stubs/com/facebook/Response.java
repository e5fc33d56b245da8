/* Stand-in for the Facebook SDK 3 (a closed service, not reachable from tests): the answer to a
 * Request. It carries nothing; the callback's other arguments hold the result. */
package com.facebook;

public class Response {
}
