-- The app's local copy of the event, as a sync brings it. Every value is kept as text.
CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE registrant (id TEXT PRIMARY KEY, eventid TEXT, firstname TEXT, name TEXT, company TEXT, imageurl TEXT, login TEXT);
CREATE TABLE speakers (id TEXT PRIMARY KEY, eventid TEXT, firstname TEXT, name TEXT, company TEXT, imageurl TEXT, allowQandA TEXT, registrantid TEXT);
CREATE TABLE sessions (id TEXT PRIMARY KEY, eventid TEXT, name TEXT, mapid TEXT, xpos TEXT, ypos TEXT);
CREATE TABLE speaker_session (speakerid TEXT, sessionid TEXT, PRIMARY KEY (speakerid, sessionid));
CREATE TABLE question (id TEXT PRIMARY KEY, eventid TEXT, question_sessionid TEXT, question_speakerid TEXT, question_registrantid TEXT, question_description TEXT, question_anonymous TEXT, question_askedbyname TEXT, question_askedbycompany TEXT, question_isanswered TEXT, question_answer TEXT);
CREATE TABLE map (id TEXT PRIMARY KEY, eventid TEXT, parentId TEXT, title TEXT, imageurl TEXT, width TEXT, height TEXT, x TEXT, y TEXT);
CREATE TABLE mapv2 (id TEXT PRIMARY KEY, mapid TEXT, zoomlevel TEXT, imageurl TEXT);
CREATE TABLE exhibitors (id TEXT PRIMARY KEY, eventid TEXT, name TEXT, mapid TEXT, x1 TEXT, y1 TEXT, x2 TEXT, y2 TEXT);
CREATE TABLE groups (id TEXT PRIMARY KEY, eventid TEXT, parentid TEXT, name TEXT);
CREATE TABLE groupitems (groupid TEXT, itemid TEXT, itemtable TEXT, eventid TEXT, PRIMARY KEY (groupid, itemid, itemtable));
CREATE TABLE ad (id TEXT PRIMARY KEY, eventid TEXT);
CREATE TABLE launchers (id TEXT PRIMARY KEY, eventid TEXT, moduletypeid TEXT, title TEXT);
CREATE TABLE indoor_routing_points (id TEXT PRIMARY KEY, eventid TEXT, mapid TEXT, x TEXT, y TEXT);
CREATE TABLE indoor_routing_paths (id TEXT PRIMARY KEY, eventid TEXT, point1 TEXT, point2 TEXT);
CREATE TABLE activityfeedsettings (eventid TEXT PRIMARY KEY, disable_likes TEXT, disable_comments TEXT);
