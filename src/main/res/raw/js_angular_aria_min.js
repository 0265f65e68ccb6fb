/* Placeholder for the portal script "angular-aria.min.js", which is not bundled here. */
