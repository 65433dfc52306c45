/*
 * One generated row: a date string shared by all rows and an integer value.
 */
package dqs

case class Record(date: String, value: Int)
