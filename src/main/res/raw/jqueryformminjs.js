/* jquery.form.min.js: not bundled */
