// Stands in for the Baidu Map SDK's base class of things drawn on the map.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
