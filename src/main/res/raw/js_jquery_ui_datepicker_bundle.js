/* Placeholder for the portal script "jquery-ui-datepicker-bundle", which is not bundled here. */
