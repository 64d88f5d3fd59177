package com.welrania.scharts.api;

/**
 * Event sent to listeners when a chart has changed
 * 
 */
final public class SChartChangeEvent {

}
