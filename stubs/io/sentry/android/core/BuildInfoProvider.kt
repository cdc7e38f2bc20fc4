// Stand-in for Sentry Android's BuildInfoProvider, whose module is not used (see the README): the
// calls that take one read nothing from it.
package io.sentry.android.core

class BuildInfoProvider
