package at.draverel.esl.accesspoint.controller;

/**
 * Held by AccessPointController for a program that embeds it. Nothing in this project reads it, so
 * it has no members; the controller's own start passes none.
 */
public class AccessPointInfoHolder {
}
