/*
 * Declares an empty class with no fields or methods.
 */
package jp.co.dalrotix.smartgauge;

public class ClassSmartTrackGauge {

}
