/* Placeholder for the portal script "angular-touch.min.js", which is not bundled here. */
