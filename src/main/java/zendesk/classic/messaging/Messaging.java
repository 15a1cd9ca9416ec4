/*
 * Declares an empty final class with no declared members.
 */
package zendesk.classic.messaging;

@SuppressWarnings("unused")
public final class Messaging {}
