/* Injected by BasePage after every page load. A page calls EY.App.<command>(params), or EY.App.send(command, params),
   and the app acts on the eycs://<command>?<params> address that results (BasePage.CommandHandleWebViewClient).
   Parameters go in the order given, URI-encoded. It runs as a javascript: address, so no line comments and no percent signs. */
(function (w, d) {
    if (w.EY && w.EY.App) {
        return;
    }
    var EY = w.EY = w.EY || {};
    EY.H5 = EY.H5 || {};
    function query(params) {
        var q = [];
        if (params) {
            for (var k in params) {
                if (params.hasOwnProperty(k) && params[k] !== undefined && params[k] !== null) {
                    q.push(encodeURIComponent(k) + '=' + encodeURIComponent(params[k]));
                }
            }
        }
        return q.join('&');
    }
    function send(command, params) {
        var frame = d.createElement('iframe');
        frame.style.display = 'none';
        frame.src = 'eycs://' + command + '?' + query(params);
        (d.body || d.documentElement).appendChild(frame);
        setTimeout(function () {
            frame.parentNode.removeChild(frame);
        }, 0);
    }
    var commands = ['show_loading', 'hide_loading', 'get_location', 'addScanBtn', 'PORTRAIT', 'LANDSCAPE', 'getLastHxmsg',
        'logined', 'logout', 'chatTo', 'doActivityVisitTime', 'show_images', 'share', 'uploadImage', 'camera', 'version',
        'backandreload', 'reload', 'hide_refresh', 'set_custom_button', 'set_showalert', 'set_custom_province',
        'set_back_action', 'set_title_selected', 'app_page_back', 'hide_back_button', 'show_back_button', 'set_datepicker',
        'uploadFile', 'downloadFile', 'upload', 'share_message', 'invitation_message', 'open_page', 'open_track_map',
        'show_visit', 'show_contacts', 'update_contacts', 'show_comment', 'show_writecommment', 'sent_msg', 'setTitle',
        'searchBar', 'reloadPullPage', 'reloadPage', 'triggerBack'];
    EY.App = {send: send};
    for (var i = 0; i < commands.length; i++) {
        EY.App[commands[i]] = (function (command) {
            return function (params) {
                send(command, params);
            };
        })(commands[i]);
    }
})(window, document);
