package com.dortaro.tritech.Handlers;

/**
 * Only named as a field type in ViewProfile; nothing is called on it.
 */
public class GroupMemberListAdapter {
}
