/* Placeholder for the portal script "angular-locale_nb-NO.js", which is not bundled here. */
