package at.draverel.esl.accesspoint.controller;

/**
 * Passed to a controller by a program that embeds it; AccessPointController.main runs the
 * controller on its own and passes none.
 */
public class AccessPointInfoHolder {
}
