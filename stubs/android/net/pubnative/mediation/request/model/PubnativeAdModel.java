// Stand-in for the Pubnative mediation ad model: that library is not served here; the app only declares a field of this type.
package net.pubnative.mediation.request.model;

public class PubnativeAdModel {
}
