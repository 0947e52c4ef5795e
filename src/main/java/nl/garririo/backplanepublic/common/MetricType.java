/*
 * Fixed set of metric kinds.
 */
package nl.garririo.backplanepublic.common;

public enum MetricType {
  INTEGER, LONG, TIME_SPAN, STRING, BYTE_SIZE, GROUP
  
}
