// Stand-in for the Facebook Audience Network Ad interface (not served here): what listeners are told about.
package com.facebook.ads;

public interface Ad {
}
