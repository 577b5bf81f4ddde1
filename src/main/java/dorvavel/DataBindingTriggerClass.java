/*
 * Declares an empty public class; unused warnings are suppressed for it.
 */
package dorvavel;

@SuppressWarnings("unused")
public class DataBindingTriggerClass {
}
