/*
 * Declares an empty public class with no fields or methods.
 */
package com.garvelin.api.gamification;

public class GamificationSessionImpl{
}
