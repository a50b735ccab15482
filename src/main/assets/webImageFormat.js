<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<style>
body{margin:12px;background:#2E2E2E;color:#FFFFFF;font-size:16px;line-height:1.5;word-wrap:break-word;}
img{max-width:100%%;height:auto;}
table{max-width:100%%;}
a{color:#C6B971;}
</style>
</head>
<body>
%s
</body>
</html>
