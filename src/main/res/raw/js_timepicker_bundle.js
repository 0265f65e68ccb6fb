/* Placeholder for the portal script "timepicker-bundle", which is not bundled here. */
