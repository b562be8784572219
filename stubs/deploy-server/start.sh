#!/usr/bin/env bash
# Stand-in for the plug-in's deploy servers (stubs/deploy-server): Debian's Apache httpd on
# 127.0.0.1 only, with /svn/<app> (mod_dav_svn) and /git/<app> (git-http-backend), both behind
# Basic auth from one password file. Hooks deploy what arrives into <folder>/deploy/<app> and
# answer with "done". Starts it, or restarts it with the same folder.
#
# usage: start.sh [folder] [port] [user] [password] [app...]
set -eu
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:-/tmp/sae-deploy-server}
port=${2:-8089}
user=${3:-sae}
password=${4:-sae-secret}
shift $(( $# < 4 ? $# : 4 ))
apps=${*:-demoapp}

mkdir -p "$dir/svn" "$dir/git" "$dir/deploy"
htpasswd -bc "$dir/htpasswd" "$user" "$password" 2>/dev/null
for app in $apps; do
	if [ ! -d "$dir/svn/$app" ]; then
		svnadmin create "$dir/svn/$app"
		git init -q --bare "$dir/git/$app"
	fi
	sed "s#@DEPLOY@#$dir/deploy/$app#" "$here/pre-commit" > "$dir/svn/$app/hooks/pre-commit"
	sed "s#@DEPLOY@#$dir/deploy/$app#" "$here/post-receive" > "$dir/git/$app/hooks/post-receive"
	chmod +x "$dir/svn/$app/hooks/pre-commit" "$dir/git/$app/hooks/post-receive"
	mkdir -p "$dir/deploy/$app"
done
chown -R www-data:www-data "$dir"

m=/usr/lib/apache2/modules
cat > "$dir/httpd.conf" <<CONF
ServerRoot "$dir"
ServerName 127.0.0.1
Listen 127.0.0.1:$port
PidFile "$dir/httpd.pid"
DefaultRuntimeDir "$dir"
ErrorLog "$dir/error.log"
User www-data
Group www-data
LoadModule mpm_prefork_module $m/mod_mpm_prefork.so
LoadModule authn_core_module $m/mod_authn_core.so
LoadModule authn_file_module $m/mod_authn_file.so
LoadModule authz_core_module $m/mod_authz_core.so
LoadModule authz_user_module $m/mod_authz_user.so
LoadModule auth_basic_module $m/mod_auth_basic.so
LoadModule alias_module $m/mod_alias.so
LoadModule env_module $m/mod_env.so
LoadModule cgi_module $m/mod_cgi.so
LoadModule dav_module $m/mod_dav.so
LoadModule dav_svn_module $m/mod_dav_svn.so
<Location />
	AuthType Basic
	AuthName "SAE deploy"
	AuthUserFile "$dir/htpasswd"
	Require valid-user
</Location>
<Location /svn>
	DAV svn
	SVNParentPath "$dir/svn"
</Location>
SetEnv GIT_PROJECT_ROOT "$dir/git"
SetEnv GIT_HTTP_EXPORT_ALL
ScriptAlias /git/ /usr/lib/git-core/git-http-backend/
CONF

apache2 -f "$dir/httpd.conf" -k restart
for i in $(seq 50); do
	(echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && exit 0
	sleep 0.1
done
echo "deploy server did not start; see $dir/error.log" >&2
exit 1
