/* Placeholder for the portal script "angular-route.min.js", which is not bundled here. */
