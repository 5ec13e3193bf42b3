'use strict';
(function () {
    var project = null;
    var libraryId = '';
    var byId = function (id) { return document.getElementById(id); };

    function status(text) { byId('status').textContent = text; }

    function refused(result) { status(result.cancelled ? 'Cancelled.' : result.error); }

    /** Parses a bridge answer; a refused one shows its error and gives null. */
    function answer(text) {
        var result = JSON.parse(text);
        if (!result.ok) refused(result);
        return result.ok ? result : null;
    }

    function blank() {
        var bytes = crypto.getRandomValues(new Uint8Array(16));
        var documentId = Array.from(bytes, function (b) { return (b + 256).toString(16).slice(1); }).join('');
        return {format: 'pixluls', version: 1, documentId: documentId, name: 'Untitled', width: 32, height: 32,
            layers: [{name: 'Layer 1'}], frames: [{duration: 100}]};
    }

    function show() {
        byId('name').value = project.name || '';
        byId('summary').textContent = project.width + ' x ' + project.height + ', '
            + (project.layers || []).length + ' layers, ' + (project.frames || []).length + ' frames';
    }

    function use(next, id) {
        project = next;
        libraryId = id;
        show();
        answer(Native.autosave(JSON.stringify(project)));
    }

    function toBase64(text) {
        var bytes = new TextEncoder().encode(text), binary = '';
        for (var i = 0; i < bytes.length; i++) binary += String.fromCharCode(bytes[i]);
        return btoa(binary);
    }

    function fromBase64(base64) {
        var binary = atob(base64), bytes = new Uint8Array(binary.length);
        for (var i = 0; i < binary.length; i++) bytes[i] = binary.charCodeAt(i);
        return new TextDecoder('utf-8', {fatal: true}).decode(bytes);
    }

    function showLibrary() {
        var result = answer(Native.listProjects());
        if (!result) return;
        var list = byId('projects');
        list.textContent = '';
        result.projects.forEach(function (entry) {
            var item = document.createElement('li');
            item.textContent = entry.name + ' (' + entry.bytes + ' bytes) ';
            var open = document.createElement('button');
            open.textContent = 'Open';
            open.onclick = function () {
                var opened = answer(Native.openProject(entry.id));
                if (opened) { use(opened.project, entry.id); list.hidden = true; status('Opened ' + entry.name + '.'); }
            };
            var remove = document.createElement('button');
            remove.textContent = 'Delete';
            remove.onclick = function () {
                if (!confirm('Delete ' + entry.name + '?') || !answer(Native.deleteProject(entry.id))) return;
                if (libraryId === entry.id) libraryId = '';
                showLibrary();
                status('Deleted ' + entry.name + '.');
            };
            item.appendChild(open);
            item.appendChild(remove);
            list.appendChild(item);
        });
        if (!result.projects.length) status('The library is empty.');
        list.hidden = false;
    }

    window.Pixluls = {
        onOpen: function (result) {
            if (!result.ok) { refused(result); return; }
            try {
                if (!/\.(pixluls|json)$/i.test(result.name) && result.mime !== 'application/json')
                    throw new Error('Choose a .pixluls or JSON file.');
                var opened = JSON.parse(fromBase64(result.base64));
                if (!opened || typeof opened !== 'object' || Array.isArray(opened)) throw new Error('That file holds no project.');
                use(opened, '');
                status('Opened ' + result.name + '.');
            } catch (error) {
                status(error.message);
            }
        },
        onSave: function (result) {
            if (result.ok) status('Exported ' + result.name + '.');
            else refused(result);
        },
        handleBack: function () {
            var list = byId('projects');
            if (list.hidden) return false;
            list.hidden = true;
            return true;
        }
    };

    byId('name').onchange = function () {
        project.name = byId('name').value;
        use(project, libraryId);
    };
    byId('new').onclick = function () { use(blank(), ''); status('New project.'); };
    byId('open').onclick = function () { Native.openFile(); };
    byId('export').onclick = function () {
        Native.saveFile((project.name || 'Untitled') + '.pixluls', 'application/json', toBase64(JSON.stringify(project)));
    };
    byId('save').onclick = function () {
        var result = answer(Native.saveProject(libraryId, JSON.stringify(project)));
        if (result) { libraryId = result.id; status('Saved to the library.'); }
    };
    byId('library').onclick = showLibrary;

    var restored = answer(Native.getAutosave());
    if (restored && restored.project) { project = restored.project; show(); }
    else use(blank(), '');
})();
