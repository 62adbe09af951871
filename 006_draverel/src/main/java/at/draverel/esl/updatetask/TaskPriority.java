/*
 * Task priority levels; the serializer parses them by exact constant name and uses DEFAULT when
 * the attribute is absent.
 */
package at.draverel.esl.updatetask;

public enum TaskPriority {
    LOW, DEFAULT, HIGH
}
