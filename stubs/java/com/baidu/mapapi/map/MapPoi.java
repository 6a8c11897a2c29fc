// Stands in for the Baidu Map SDK's point of interest on the base map; this map has none, the app only names the type.
package com.baidu.mapapi.map;

public final class MapPoi {
}
