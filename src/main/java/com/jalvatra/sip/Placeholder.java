/*
 * Empty package-private class with no members.
 */
package com.jalvatra.sip;

class Placeholder {
}
