// Stand-in for Google Play services' maps API: only used as a field's type.
package com.google.android.gms.maps;

public class MapView {
}
