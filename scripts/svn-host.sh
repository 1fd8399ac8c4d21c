#!/usr/bin/env bash
# Instala y arranca en esta máquina, sobre loopback, el servidor que administra la librería:
# sshd en 127.0.0.1:2222, el usuario svnadm (contraseña svnadm, que sudo le pide), /var/lib/svn
# y Apache con dav_svn y authz_svn en 127.0.0.1:80. Idempotente; se ejecuta como root.
set -eu
pkgs="openssh-server sudo subversion apache2 libapache2-mod-svn apache2-utils"
if ! dpkg -s $pkgs >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y $pkgs
fi

id svnadm >/dev/null 2>&1 || useradd -m -s /bin/bash svnadm
echo svnadm:svnadm | chpasswd
echo 'svnadm ALL=(ALL) ALL' > /etc/sudoers.d/svnadm
chmod 440 /etc/sudoers.d/svnadm
mkdir -p /var/lib/svn

# trilead-ssh2 sólo habla diffie-hellman-group14-sha1 y claves ssh-rsa
conf=/etc/ssh/sshd_config_svnadmin
pid=/run/sshd_svnadmin.pid
cat > $conf <<CONF
Port 2222
ListenAddress 127.0.0.1
HostKey /etc/ssh/ssh_host_rsa_key
PasswordAuthentication yes
UsePAM yes
KexAlgorithms +diffie-hellman-group14-sha1
HostKeyAlgorithms +ssh-rsa
PidFile $pid
CONF
mkdir -p /run/sshd
[ -f /etc/ssh/ssh_host_rsa_key ] || ssh-keygen -A
if [ -f $pid ]; then kill "$(cat $pid)" 2>/dev/null || true; rm -f $pid; sleep 1; fi
/usr/sbin/sshd -f $conf

a2enmod -q dav_svn authz_svn
grep -qx 'Listen 127.0.0.1:80' /etc/apache2/ports.conf || sed -i 's/^Listen 80$/Listen 127.0.0.1:80/' /etc/apache2/ports.conf
apache2ctl graceful 2>/dev/null || apache2ctl start
