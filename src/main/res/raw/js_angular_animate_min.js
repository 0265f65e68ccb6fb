/* Placeholder for the portal script "angular-animate.min.js", which is not bundled here. */
